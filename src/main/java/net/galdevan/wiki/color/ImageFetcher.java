/*
 * Picks the addresses to download for an image tag, preferring data-src over src and resolving the
 * address against the article. Empty sources and inline data: sources are rejected. The result
 * goes into the instance field sources rather than the return value, so each call overwrites what
 * the one before it left there.
 */
package net.galdevan.wiki.color;

import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.page.ParserConfig;

import org.xml.sax.Attributes;

/**
 * Finds the addresses to fetch for an image tag. resolve fills sources, which callers read and
 * clear while they hold lock.
 */
public class ImageFetcher {

    /**
     * The lock is static, so every fetcher instance and every caller synchronize on the same
     * object.
     */
    public static final Object lock = new Object();

    public String[] sources = null;

    /**
     * Fills sources with the image's addresses: a Thumbor address resized to width first when the
     * wiki's parser config asks for it (useThumbor, or useThumborMain on main pages), then the
     * plain address. False when the tag has no usable source.
     */
    public boolean resolve(Attributes attrs, int width, PageTitle article, boolean isUrlHead) {
        // Cleared first so that a rejected tag never leaves the previous tag's addresses behind.
        sources = null;
        String src = attrs.getValue("data-src");
        if (src == null) {
            src = attrs.getValue("src");
        }
        // A data: URI carries the image inline, so there is nothing to fetch.
        if (src == null || src.length() == 0 || src.startsWith("data:")) {
            return false;
        }
        String url = DeviceUtils.resolveUrl(BitmapDrawer.decodeUrl(src), article);
        ParserConfig config = article.getWiki().parserConfig;
        boolean thumbor = config != null && (config.useThumbor || (config.useThumborMain && article.isMainPage()));
        // Thumbor is asked for the width only, with the height passed as 0. The plain address
        // always comes last, and it stands alone when no positive width is known.
        if (thumbor && width > 0) {
            sources = new String[]{ImageLoader.getInstance().buildImage(url).resize(width, 0).toUrl(), url};
        } else {
            sources = new String[]{url};
        }
        return true;
    }
}
