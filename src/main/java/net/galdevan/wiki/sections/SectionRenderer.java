/*
 * Base class for the page section renderers. Subclasses override renderSection and use these
 * helpers to build HTML into the shared StringBuilder. beginSection opens a themed div that
 * endSection closes, so the calls must be paired, with buttons and cards written between them.
 */
package net.galdevan.wiki.sections;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.color.ImageLoader;
import net.galdevan.wiki.html.ImageTags;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

import com.squareup.pollexor.ThumborUrlBuilder;

public class SectionRenderer {
    public void renderSection(StringBuilder out, PageTitle title, PageData pageData, boolean isDrawer) {
        // throw null raises a NullPointerException, so every subclass must override this.
        throw null;
    }

    protected void endSection(StringBuilder out) {
        out.append("</div>");
    }

    protected void beginSection(StringBuilder out) {
        String bg = AppSettings.isDarkTheme() ? "#222222" : "#f1f1f1";
        String border = AppSettings.isDarkTheme() ? "#333333" : "#dddddd";
        out.append("<div style='background:" + bg + "; margin-top:8px; margin-bottom:16px; border: 1px solid " + border + "; xborder-top:none;'>");
    }

    protected void appendButton(StringBuilder out, boolean first, PageTitle title, PageData pageData, String text, String link, String image, boolean tintIcon, boolean showChevron, String extraClass) {
        String stateClass = " miniwiki_button_normal";
        String extra = extraClass!=null ? (" "+extraClass) : "";
        // showChevron false hides the whole button with display:none, and first drops the box
        // shadow.
        out.append("<div class='miniwiki_button"+stateClass+extra+"' style='position: relative;"+(showChevron?"":"display:none;")+(first?"box-shadow: none; ":"")+"' onclick='location.href=\"" + link + "\"'>");
        // The 50px left margin leaves room for the icon placed at 10px. Without an image, the text
        // starts at 8px.
        out.append("<div style='margin-right:20px;"+(image!=null?"margin-left:50px":"margin-left:8px")+"; display:table; height:100%'>");
        out.append("<span style='display: table-cell; vertical-align: middle; line-height: 100%'>"+text+"</span>");
        out.append("</div>");
        // An icon needs both an image and pageData. appendLinkButton passes neither, so link
        // buttons never get one.
        if (image!=null && pageData!=null) {
            int size = (int)(28*AppSettings.density);
            ThumborUrlBuilder builder = ImageLoader.getInstance().buildImage(image);
            // Width 0 asks Thumbor to keep the aspect ratio. The height is 28dp in pixels, for
            // example 84 at density 3, and the image is shown at 28 CSS pixels.
            builder.resize(0,size);
            if (tintIcon) {
                if (AppSettings.isDarkTheme())
                    builder.filter(new String[]{ThumborUrlBuilder.rgb(100,100,100),ThumborUrlBuilder.brightness(-40)});
                else
                    builder.filter(new String[]{ThumborUrlBuilder.rgb(-100,-100,-100),ThumborUrlBuilder.brightness(-60)});
            }
            out.append("<img style='width:" + 28 + "px; position:absolute; top:10px; left:10px;' ");
            out.append(ImageTags.dataAttributesWith(builder.toUrl(), pageData));
            out.append(ImageTags.gifPlaceholderSrc());
            out.append(">");
        }
        out.append("</div>");
    }

    protected void appendLinkButton(StringBuilder out, boolean first, PageTitle title, String text, String link) {
        appendButton(out, first, title, null, text, link, null,false, true, null);
    }

    protected void appendCard(StringBuilder out, String contents) {
        out.append("<div class='miniwiki_card'>");
        out.append("<div class='miniwiki_card_container'>");
        out.append(contents);
        out.append("</div>");
        out.append("</div>");
    }
}
