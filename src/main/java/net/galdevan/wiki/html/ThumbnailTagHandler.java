/*
 * Collects the markup of a thumbnail block into its own buffer, rewriting the elements it meets.
 * When done, it either queues that buffer at the top of the lead section or appends it to the
 * parser's output. startElement sorts each element by class, name and size: the thumb wrapper,
 * video containers, hidden or skipped parts, the thumbinner box, the thumbnail image, and embedded
 * video placeholders each get a fixed form. Anything else is copied with its style overridden.
 * Images are registered with the page state through the shared image fetcher under
 * ImageFetcher.lock, and text is copied as raw characters.
 */
package net.galdevan.wiki.html;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.browser.ArticleHtmlBuilder;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.BitmapDrawer;
import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.color.ImageFetcher;
import net.galdevan.wiki.color.ImageLoader;
import net.galdevan.wiki.color.ImageSizeParser;

import org.xml.sax.Attributes;

import com.squareup.pollexor.ThumborUrlBuilder;

/**
 * Handles DIV.thumb
 */
public class ThumbnailTagHandler extends HtmlTagHandler {
    /**
     * The enclosing DivHandler; its lead and contentStarted flags decide where finish puts the
     * buffer.
     */
    private DivHandler parentHandler;
    /**
     * When true, the first element is not written as a new thumb wrapper div.
     */
    private boolean inThumb;


    public ThumbnailTagHandler(HtmlContentParser handler, DivHandler parentHandler, boolean inThumb) {
        super(handler);
        this.parentHandler = parentHandler;
        // Output stays in this private buffer until finish, so the whole block can be moved in one
        // piece.
        buffer = new StringBuilder();
        this.inThumb = inThumb;
    }

    @Override
    public HtmlTagHandler startElement(String namespace, String name, String qName, Attributes attrs) {
        String classes = attrs.getValue("class");
        if (classes == null) classes = "";

        // Parsed width and height, each possibly null. An img with a width of exactly 220 is
        // treated as the thumbnail image even without the class.
        Pair<Double, Double> sizes = ImageSizeParser.parseSize(attrs);

        String videoUrl;
        if (getConsumedLength() == 0 && !inThumb) {
            // Opening tag of the thumbnail itself
            appendText("<div class='thumb'>");
        } else if (classes.equals("PopUpMediaTransform") && attrs.getValue("data-videopayload") != null) {
            appendText("<div>");
        } else if (hasClass(classes, "lazy-image-placeholder")) {
            // The placeholder's subtree is given to a HiddenHandler instead of being written here.
            return new HiddenHandler(context);
        } else if (name.equals("noscript")) {
            // Do nothing
            return null;
        } else if (hasClass(classes, "thumbinner")) {
            // Special case of handling thumbinner - an empty inline style is written in place of the original one
            appendText("<"+name);
            appendText(" class=\"thumbinner\" style=\"\">");
            // No handler is pushed, so the box's children stay with this handler.
            return null;
        } else if (classes != null && hasClass(classes, "thumbimage")
                || sizes.first != null && sizes.first == 220 && name.equalsIgnoreCase("img")) {
            // Thumbnail image itself
            appendText("<"+name);

            // Index 0 goes to the fetcher, and indexes 2 and 3 are written as width and height; a
            // height of -1 is not written.
            int widthHeightSpacing[] = BitmapDrawer.imageSizes(attrs);

            // imageFetcher.sources is shared, so it is resolved, read and cleared under one lock.
            synchronized (ImageFetcher.lock) {
                if (!imageFetcher.resolve(attrs, widthHeightSpacing[0], context.article, false)) {
                    // A failed resolve marks the tag with data-error-scaler and writes no style,
                    // class or source.
                    appendText(" data-error-scaler='true'");
                } else {
                    StringBuilder styleBuilder = new StringBuilder();
                    styleBuilder.append("display:block;");
                    if (sizes.first != null && sizes.second != null) {
                        appendText(" width=\"" + widthHeightSpacing[2] + "\"");
                        styleBuilder.append("width:" + widthHeightSpacing[2] + "px;");
                        if (widthHeightSpacing[3] != -1) {
                            appendText(" height=\"" + widthHeightSpacing[3] + "\"");
                            styleBuilder.append("height:" + widthHeightSpacing[3] + "px;");
                        }

                        // A narrower image is indented by the free width, capped at the article
                        // spacing. For example, content width 360, image width 300 and spacing 16
                        // give min(60, 16) = 16 px.
                        if (widthHeightSpacing[2] < AppSettings.contentWidth) {
                            styleBuilder.append("margin-left:" + Math.min(AppSettings.contentWidth - widthHeightSpacing[2], ArticleHtmlBuilder.getSpacing()) + "px; ");
                        }
                    }
                    // The hash of the first source keys the image in the page state. sources is
                    // then cleared so the next image starts empty.
                    String imageHash = ArticleCache.hashKey(imageFetcher.sources[0]);
                    context.state.addImageSource(imageHash, imageFetcher.sources);
                    imageFetcher.sources = null;
                    if (imageHash != null) {
                        appendText(" class='thumbimage'");
                        appendBuilder(ImageTags.dataAttributes(imageHash));
                        appendText(ImageTags.gifPlaceholderSrc());
                    }

                    // Only the first non-data image URL is recorded, because image is set
                    // only while it is still null.
                    if (context.state.image == null && name.equals("img") && attrs.getValue("src") != null && !attrs.getValue("src").startsWith("data")) {
                        String imgSrc = DeviceUtils.resolveUrl(BitmapDrawer.decodeUrl(attrs.getValue("src")), context.article);

                        context.state.image = imgSrc;
                    }

                    if (styleBuilder.length() > 0) {
                        appendText(" style='");
                        appendBuilder(styleBuilder);
                        appendText("'");
                    }
                }
            }

            // The tag is closed in both outcomes of the resolve.
            appendText(">");

            return null;
        } else if (HiddenHandler.isHiddenElement(context, name, attrs)) {
            return new HiddenHandler(context);
        } else if (classes != null && hasClass(classes, "embed-placeholder") && attrs.getValue("data-video-embed-src")!=null) {
            videoUrl = attrs.getValue("data-video-embed-src");
            String style = attrs.getValue("style");
            String imgUrl = null;

            if (style != null) {
                if (style.contains("background-image:url(")) {
                    // 21 is the length of "background-image:url(", so the substring starts at the
                    // URL. For example, "background-image:url(img/p.jpg);" yields img/p.jpg, which
                    // is then resolved against the article.
                    String imgUrlRaw = style.substring(style.indexOf("background-image:url(") + 21);
                    // Without a closing ");" no preview image is used.
                    if (imgUrlRaw.contains(");")) {
                        imgUrlRaw = imgUrlRaw.substring(0, imgUrlRaw.indexOf(");"));
                        imgUrl = DeviceUtils.resolveUrl(imgUrlRaw, context.article);
                    }
                }
            }

            appendVideoPlayer(videoUrl, imgUrl);

            // The rest of the placeholder is hidden, because the player written above replaces it.
            return new HiddenHandler(context);
        } else if (classes != null && hasClass(classes, "embed-placeholder-playbutton")) {
            // The play button's opening tag is not written; appendVideoPlayer draws its own
            // button.
            return null;
        } else {
            // Not recognized tag: just output it as HTML
            appendText("<"+name);
            Map<String,String> overrideAttrs = new HashMap<>();
            overrideAttrs.put("style", null);
            // Attributes are copied by writeAttributes, with style overridden to null.
            writeAttributes(name, attrs, overrideAttrs, true);
            appendText(">");
        }

        return null;
    }


    @Override
    public void finish() {
        // The block is queued only while collecting and before the lead's content has started, so
        // the thumbnail ends up above the lead text. In every other case it is written in document
        // order.
        if (context.collecting && !parentHandler.contentStarted && parentHandler.lead) {
            // Insert this thumbnail to the top of the lead section
            parentHandler.pendingBlocks.add(buffer);
        } else {
            context.append(buffer);
        }
    }

    private void appendVideoPlayer(String videoUrl, String imgUrl) {
        // The player spans the full content width.
        int width = AppSettings.contentWidth;

        appendText("<div style='width: " + width + "px; position:relative; '>");

        ThumborUrlBuilder playLink = ImageLoader.getInstance().buildImage("http://wiki.example/images/videoplay2.png");
        playLink.filter(new String[]{ThumborUrlBuilder.rgb((int) (Color.red(-1053719) / 2.56), (int) (Color.green(-1053719) / 2.56), (int) (Color.blue(-1053719) / 2.56))});
        // The icon is requested at 90 units scaled by density, for example 180 px at density 2.0;
        // the CSS below still shows it at 90px.
        int size = (int) (90*AppSettings.density);
        playLink.resize(size, 0);
        String playLinkStr = playLink.toUrl();

        if (imgUrl != null) {
            // Video preview
            writeImage(imgUrl, null, width);
        }

        // Parentheses are escaped because the URL is placed inside CSS url(...).
        playLinkStr = playLinkStr.replace("(", "\\(").replace(")", "\\)");

        // The link is absolutely positioned over the whole container and raised with z-index 1, so
        // a tap anywhere on the preview follows the video link.
        String style = " style='display:block;position:absolute;top:0; bottom:0; left:0; right:0; z-index:1; background:url("+playLinkStr+") no-repeat center center; background-size:90px 90px;' ";
        // The video URL is HTML-encoded because it goes into a single-quoted attribute.
        appendText("<a href='"+TextUtils.htmlEncode(videoUrl)+"' "+style+">");
        appendText("</a>");
        appendText("</div>");
    }

    @Override
    public void endElement(String namespace, String name, String qName) {
        // With getConsumedLength at 0, the closing tag is written as </div>.
        if (getConsumedLength()==0) {
            appendText("</div>");
        } else if (name.equals("noscript")) {
            // The noscript tag itself is not output at either end, though its children still pass
            // through this handler.
            appendText("");
        } else {
            super.endElement(namespace, name, qName);
        }
    }

    @Override
    public void writeCharacters(char[] buffer, int start, int length, String unescaped) {
        // Text is copied raw into this handler's buffer; the unescaped form is not used.
        appendChars(buffer, start, length);
    }
}
