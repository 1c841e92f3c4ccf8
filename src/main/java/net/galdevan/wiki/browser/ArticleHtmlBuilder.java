/*
 * Builds complete HTML documents for showing a wiki article in a web view. The head holds a base
 * URL, a title and a stylesheet generated from app settings. The body holds a header link, script
 * tags, an optional heading, the article markup in up to two parts, a loading placeholder for
 * partial loads, an action footer and an optional bottom spacer. buildPage stores the article in a
 * field that appendHead reads for the base tag, so it sets that field before writing the head.
 * buildErrorPage maps an error code to a message block and, for partial loads, wraps that block in
 * a full page through buildPage.
 */
package net.galdevan.wiki.browser;

import android.content.Context;
import android.os.Build;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.color.FontStyles;
import net.galdevan.wiki.color.HtmlEscaper;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.sections.ArticleActionsRenderer;
import net.galdevan.wiki.widgets.WikiWebView;

public class ArticleHtmlBuilder {

    /**
     * Set at the start of each buildPage call and read by appendHead; it keeps the article from
     * the most recent call, and while it is null no base tag is written.
     */
    PageTitle article ;

    /**
     * When the article field is null the base tag is skipped, so relative links in the article
     * markup would no longer resolve against the article URL. String.valueOf turns a null title
     * into the text "null" instead of failing. The stylesheet comes from appendDefaultStyles, so
     * it reflects the settings at the moment of the call.
     */
    private void appendHead(StringBuilder html, PageTitle title) {
        html.append("<head>\n");
        if (article!=null) html.append("<base href=\"" + HtmlEscaper.escape(article.getUrl()) + "\"/>");
        html.append("<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>");
        html.append("<title>" + HtmlEscaper.escape(String.valueOf(title)) + "</title>");
        html.append("<meta name='viewport' content='width=device-width, user-scalable=no' />");

        appendDefaultStyles(html,title);
        html.append("</head>");
    }


    /**
     * Assembles the page in document order: head, spacer, header link, scripts, optional heading,
     * article parts, optional placeholder, optional footer and optional bottom spacer.
     * htmlFirstPart must not be null, htmlSecondPart may be null, and pageData may be null, in
     * which case defaults are used for the title and no footer is written.
     */
    public StringBuilder buildPage(PageTitle article, PageData pageData, StringBuilder htmlFirstPart, StringBuilder
            htmlSecondPart, boolean isPartial) {

        // Must come before appendHead, which reads this field to write the base tag.
        this.article = article ;

        // Initial capacity only. For example, parts of 50000 and 20000 characters reserve 80000,
        // leaving 10000 for the surrounding markup, and the builder still grows if more is
        // appended.
        StringBuilder html = new StringBuilder(htmlFirstPart.length() + (htmlSecondPart != null ? htmlSecondPart.length() : 0) + 10000);

        html.append("<html>");
        appendHead(html, article);
        html.append("<body>");

        String url = article.getUrl();

        // headerTitle takes precedence. Otherwise the wiki builds the header title, and the main page
        // passes an empty page title.
        String title = (pageData!=null) ? pageData.headerTitle : null ;
        if (title==null) {
            String pageTitle = article.isMainPage() ? "" : article.getTitle();
            title=article.getWiki().visibleArticleUrl(pageTitle);
        }

        // Top spacer
        html.append("<div class='miniwiki_topspacer' style='height:" + WikiWebView.topBarsHeight + "px'></div>");

        // Both the URL and the title are escaped because they are placed inside an attribute and
        // element text. The link points back to the article URL with an added fragment.
        html.append("<div class='miniwiki_articleheader'><a style='text-decoration:none;' href='" + HtmlEscaper.escape(url) + "#enforceexternal'>" + HtmlEscaper.escape(title) + "</a></div>");

        html.append("<script type='text/javascript' src='content://ArticleProvider/assets/js_jquery'></script>");
        html.append("<script type='text/javascript' src='content://ArticleProvider/assets/js_wiki'></script>");
        // Replacing "</" with "<\/" keeps a "</script>" inside the JSON from closing the script
        // element early, for example "</script>" becomes "<\/script>". JavaScript reads "<\/" as
        // "</", so the value is unchanged. The object is then passed as a JSON string to
        // documentReady.
        html.append("<script>var $article=" + String.valueOf(article.toJson()).replace("</", "<\\/") + "; AndroidFunction.documentReady(JSON.stringify($article));</script>");

        String contentTitle;
        boolean showTitle=true;
        // On the main page the heading is shown only when visibleTitle is present. Other pages always
        // show it.
        if (article.isMainPage()) {
            if (pageData!=null && pageData.visibleTitle != null) {
                showTitle = true;
            } else {
                showTitle = false;
            }
        }
        if (showTitle) {
            html.append("<div class='miniwikis-content' style='margin-bottom:16px; position:relative; top:0px;'>");
            if (pageData != null && pageData.visibleTitle != null) {
                // When present, visibleTitle rather than the article's own display title supplies the
                // heading text.
                contentTitle = PageTitle.toDisplayTitle(pageData.visibleTitle);
            } else {
                contentTitle = article.getDisplayTitle();
            }
            // The heading text is escaped, so a title containing "<" is shown literally.
            html.append("<h2 style='border-bottom: none; margin-bottom:4px'>" + HtmlEscaper.escape(contentTitle) + "</h2>");
            if (pageData != null && pageData.subtitle != null) {
                html.append("<div style='font-size:80%; line-height:100%'>" + HtmlEscaper.escape(pageData.subtitle) + "</div>");
            }
            html.append("</div>");
        }

        // --------------------- Main Content --------------- //

        html.append("<div class='miniwikis-content' style='position:relative; top:0px;'>");
        // The article parts are inserted as markup without escaping, because they are already
        // HTML.
        html.append(htmlFirstPart);
        if (htmlSecondPart != null) html.append(htmlSecondPart);
        html.append("</div> <!-- end first part -->");

        // For partial loads a placeholder block showing the loading text is appended after the
        // content. Its background follows the dark theme setting.
        if (isPartial) {
            html.append("<div class='miniwikis-remainingcontent' style='position:relative; top:0px'");
            html.append("><div style='padding:10px; ");
            html.append("background:" + (AppSettings.isDarkTheme() ? "#333333" : "#eeeeee"));
            html.append("'>" + WikiApplication.appContext.getString(R.string.misc_loadingdotdot) + "</div>");
            html.append("<div style='height:20px'>&nbsp</div>");
            html.append("</div> <!-- end remaining part -->");
        }

        // Footer only when page data is present and not marked invalid
        if (pageData != null && pageData.namespace != -4242) {
            html.append("<div class='miniwikis-content miniwikis-articlefooter' ");
            // On partial loads the footer is written but hidden, so the remaining content can be
            // added before it is shown.
            if (isPartial) html.append("style='display:none'");
            html.append(">");

            ArticleActionsRenderer articleActionsRenderer = new ArticleActionsRenderer();
            // The renderer appends its markup directly into the same builder, inside the footer
            // div opened above.
            articleActionsRenderer.renderSection(html, article, pageData, true);
            html.append("</div>");
        }

        // The spacer is 40px, or 48px from API level 21 on. It is only added when the translucent
        // navigation bar setting is on.
        if (AppSettings.isTranslucentNavBar()) {
            int bottomSpacer = 40;
            if (Build.VERSION.SDK_INT >= 21) bottomSpacer = 48;
            html.append("<div style='height:" + bottomSpacer + "px'></div>");
        }

        html.append("</body>");
        html.append("</html>");

        return html;
    }



    /**
     * Returns only the error fragment when isPartial is false. Otherwise it returns a whole page
     * built around that fragment.
     */
    public StringBuilder buildErrorPage(Context context, PageTitle article, PageData pageData, StringBuilder explanation, boolean isPartial) {
        StringBuilder errorHtml;
        // The error code is read from errorCode, so pageData must not be null here. Codes 2 to 6
        // select specific messages, and any other value keeps the unknown-error text.
        int errorCode = pageData.errorCode ;
        errorHtml = new StringBuilder(1000);

        // Each check below compares against a different code, so at most one replaces this
        // default.
        String errorMessage = context.getString(R.string.loaderror_unknown);
        if (errorCode == 4) {
            errorMessage = context.getString(R.string.loaderror_io);
        }
        if (errorCode == 2) {
            errorMessage = context.getString(R.string.loaderror_parser);
        }
        if (errorCode == 3) {
            errorMessage = context.getString(R.string.loaderror_urlmalformed);
        }
        if (errorCode == 6) {
            errorMessage = context.getString(R.string.loaderror_timeout);
        }
        if (errorCode == 5) {
            errorMessage = context.getString(R.string.loaderror_notfound);
        }

        errorHtml.append("<div style='color: black; border: 1px solid #ff0000; background:#ffdddd; padding:5px;'>Error: " +
                errorMessage + "</div>");

        // The explanation is added as its own paragraph only when it is non-null and non-empty.
        if (explanation != null && explanation.length() > 0) {
            errorHtml.append("<p style='font-size:80%'>");
            errorHtml.append(explanation);
            errorHtml.append("</p>");
        }

        if (isPartial) {
            // Passing null page data means no subtitle and no footer, and the heading falls back
            // to the article's display title, or is omitted on the main page. Passing false means
            // no loading placeholder is written.
            return buildPage(article, null, errorHtml, null, false);
        } else {
            return errorHtml;
        }
    }

    /**
     * Fills in the font size and font type from the current settings. All other style choices are
     * made inside appendStyleSheet.
     */
    public static void appendDefaultStyles(StringBuilder html, PageTitle articleTitle) {
        appendStyleSheet(html, articleTitle, AppSettings.getFontSize(), AppSettings.getFontType());
    }

    /**
     * Returns horizontal spacing in dp from screen width and display scale. Traced examples: width
     * 320 and scale 0.85 give 6; width 320 and scale 1.0 fall through to the width checks and give
     * 8; width 500 gives 16; width 700 gives 24. Width 440 gives 8, because the check is strictly
     * greater than 440.
     */
    public static int getSpacing()
    {
        int horizontalPadding = 6 ; // dp
        if (AppSettings.screenWidthDp <325 && AppSettings.displayScale<0.9d) horizontalPadding = 6 ; else {

            if (AppSettings.screenWidthDp>600) horizontalPadding = 24 ; else
                horizontalPadding = AppSettings.screenWidthDp > 440 ? 16 : 8;
        }
        return horizontalPadding ;
    }

    /**
     * Writes a link to a public web font and one style block. Most colors depend on the theme
     * mode, the dark theme flag and the color scheme, which are all read from settings on each
     * call. The spacing from getSpacing drives the content margins, the thumbnail margins and the
     * caption and header padding.
     */
    public static void appendStyleSheet(StringBuilder html, PageTitle pageTitle, double fontSize, int fontFamilyPref) {

        int horizontalPadding = getSpacing() ;
        String fontFamilyCss = FontStyles.getFontFamilyCss(fontFamilyPref);

        html.append("<link href='http://fonts.googleapis.com/css?family=Roboto+Slab:300' rel='stylesheet' type='text/css'>\n");

        html.append("<style type=\"text/css\">\n");

        html.append("body { ");
        //---
        html.append("margin:0px; " + fontFamilyCss + "font-size:" + fontSize + "px; line-height:150%;\n");
        //---
        if (AppSettings.getThemeMode() == 2) html.append("color:white; background:#121212;"); else
            if (AppSettings.getThemeMode() == 3) html.append("color:white; background:#000000;"); else html.append("color:black;");
        // Right-to-left direction is applied only when both the title and its wiki are known. The
        // article header overrides it back to ltr further down.
        if (pageTitle != null && pageTitle.getWiki() != null && pageTitle.getWiki().isRightToLeft()) {
            html.append("direction:rtl;");
        }
        html.append("word-wrap: break-word;"); // allow line wrapping for long URLs
        html.append("}\n");

        html.append(".miniwikis-content, .miniwikis-remainingcontent {\n");
        html.append("margin:" + horizontalPadding + "px;");
        html.append("font-size: " + fontSize + "px !important;\n");
        html.append("}\n");

        html.append("p, #mw-content-text, .mw-content-ltr, #WikiaArticle { font-size: " + fontSize + "px !important }\n");

        html.append("table {\n");
        html.append("font-size:85%;\n");
        html.append("}\n");

        // Writes styles for h1 to h6 with size fontSize*(1+(4-i)*0.08). With fontSize 16, h1 is
        // about 19.84px, h3 is 16px and h6 is about 13.44px, so h4 to h6 come out smaller than
        // body text.
        for (int i = 1; i < 7; i++) {
            html.append("h" + i + " {\n");

            double factor = 4 - i;
            html.append("font-size: " + fontSize * (1 + factor * 0.08) + "px;\n");
            if (AppSettings.getColorScheme().equals("brown"))
                html.append("border-bottom: 2px solid " + (AppSettings.isDarkTheme() ? "#a1887f" : "#6d4c41") + "; line-height:120%;");
            else
                html.append("border-bottom: 1px solid " + (AppSettings.isDarkTheme() ? "#888888" : "#aaaaaa") + "; line-height:120%;");
            html.append(fontFamilyCss + "\n");
            html.append("}\n");
        }

        html.append("#siteSub { font-size:80%; border-bottom:none; line-height:100%; }\n");

        String codeBg;
        codeBg = AppSettings.isDarkTheme() ? "border: 1px solid #888888; background: #222222;" : "border: 1px solid #aaaaaa; background: #eeeeee;";

        html.append("pre { display: block; white-space: pre; " +
                "font-size:70%; overflow: auto; " +
                "padding: 8px; " +
                codeBg +
                " }\n");

        html.append("tt, code { font-size:90%; }\n");

        html.append("* {\n-webkit-tap-highlight-color: rgba(200, 200, 200, 0.4);\n-webkit-focus-ring-color: #774d1b;\n}\n");

        // Link colors
        html.append("a:link {\n");
        if (AppSettings.getColorScheme().equals("blue"))
            html.append("color:" + (AppSettings.isDarkTheme() ? "#44bbee" : "#0099cc") + ";\n");
        else if (AppSettings.getColorScheme().equals("none"))
            html.append("color:" + (AppSettings.isDarkTheme() ? "white" : "black") + ";\n");
        else
            html.append("color:" + (AppSettings.isDarkTheme() ? "#bcaaa4" : "#6d4c41") + ";\n");
        html.append("}\n");

        html.append("a.redlink {\n");
        if (AppSettings.getColorScheme().equals("brown"))
            html.append("color:" + (AppSettings.isDarkTheme() ? "#e86257" : "#d4211b") + ";\n");
        else
            html.append("color:" + (AppSettings.isDarkTheme() ? "red" : "red") + ";\n");
        html.append("}\n");

        // The negative side margins equal the content margin set on .miniwikis-content. This lets
        // thumbnails stretch to the screen edges, with vertical margins of the same size.
        html.append(".thumb {\ndisplay: block; margin-top:" + horizontalPadding + "px; margin-bottom:" + horizontalPadding + "px; margin-left:-" + horizontalPadding + "px; margin-right:-" + horizontalPadding + "px; clear: both;\n");
        if (AppSettings.getThemeMode() == 3) html.append("color:#eeeeee; background-color:#222222; border-top:1px solid #444444;" +
                "border-bottom:1px solid #444444;\n"); else
        if (AppSettings.getThemeMode() == 2) html.append("color:#eeeeee; background-color:#292929; border-top:1px solid #444444;" +
                "border-bottom:1px solid #444444;\n");
        else html.append("background-color:#f1f1f1; border-top:1px solid #dddddd;" +
                "border-bottom:1px solid #dddddd;\n");
        html.append("}\n");

        html.append(".thumbcaption a:link, .thumb .caption a:link {\n");
        html.append("color:#888888;\n");
        html.append("}\n");

        html.append(".thumbcaption, .thumb p.caption {\n");
        // Math.floor returns a double, so padding 8 is written as "4.0px", which CSS accepts.
        // Padding 6 gives 3.0px top and bottom.
        html.append("padding-left:" + horizontalPadding + "px; padding-right:" + horizontalPadding + "px; padding-top:" + Math.floor(horizontalPadding / 2f) + "px; padding-bottom:" + Math.floor(horizontalPadding / 2f) + "px;\n");
        html.append("font-size:80%; line-height:120%}\n");
        html.append(".thumbcaption p, figcaption p.caption { margin:0px; padding:0px; }\n");

        // LaTeX-related images: black symbols on a transparent background
        {
            // Math images are dark symbols on a transparent background, which would not show
            // against a dark page. From KitKat on they are inverted with a filter; on older
            // versions they get a white background instead.
            if (AppSettings.isDarkTheme()) {

                // Invert colors of the specified image if a night mode is being used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    html.append("img.tex,img.mwe-math-fallback-image-inline { -webkit-filter: invert(100%); }\n");
                } else {
                    html.append("img.tex,img.mwe-math-fallback-image-inline { background: white; padding:2px;}\n");
                }


            }

        }

        html.append(".miniwiki_articleheader {\n");
        if (AppSettings.getThemeMode() == 3) html.append("border-bottom: 1px solid #222222; background:#171717;\n");
        else if (AppSettings.getThemeMode() == 2) html.append("border-bottom: 1px solid #444444; background:#222222;\n");
        else html.append("border-bottom: 1px solid #dddddd; background:#f1f1f1;\n");
        // The header always uses ltr direction, so URLs in it read left to right even on
        // right-to-left wikis.
        html.append("word-wrap: break-word; padding-left:" + (horizontalPadding) + "px; padding-top:" + Math.floor(horizontalPadding / 2f) + "px; padding-bottom:" + Math.floor(horizontalPadding / 2f) + "px; line-height:110%; font-size:80%;");
        html.append("direction:ltr;");
        html.append("}\n");

        html.append(".miniwiki_articleheader a {\n");
        if (AppSettings.isDarkTheme()) {
            html.append("color:white;");
        } else {
            html.append("color:black;");
        }
        html.append("}\n");

        // Buttons are 48px high with a one-pixel inset top shadow whose color follows the dark
        // theme flag.
        html.append(".miniwiki_button { -webkit-tap-highlight-color: transparent; " +
                "height:48px; box-shadow: inset 0 1px 0 0 " + (AppSettings.isDarkTheme() ? "#444444" : "#dddddd") + ";" +
                "}\n "
        );

        String normalColor ;
        String touchColor ;
        if (AppSettings.isDarkTheme()) {
            normalColor = "#222222";
            touchColor = "#333333";
        } else {
            normalColor = "#f1f1f1";
            touchColor = "#dddddd";

        }
        html.append(".miniwiki_button_normal { Xbackground: " + normalColor + "; }\n");
        html.append(".miniwiki_button_clicked { background: " + touchColor + ";  }\n");

        // 1 pixel bottom border line for buttons
        html.append(".miniwiki_button_1px_border { background-image: linear-gradient(0deg, #DFDFDF, #DFDFDF 50%, transparent 50%); " +
                "background-size: 100% 1px; background-repeat: no-repeat; background-position: bottom; height: 1px; }\n");

        // Material design card
        html.append(".miniwiki_card {\n");
        // Unlike most rules here, the card background does not change with the theme.
        html.append("box-shadow: 0 4px 4px 0 rgba(0,0,0,0.2);\n");
        html.append("margin-bottom:8px;\n");
        html.append("background-color:#eeeeee;transition: 0.3s;\n");
        html.append("}\n");
        html.append(".miniwiki_card_container {\n");
        html.append("padding: 2px 16px;\n");
        html.append("}\n");

        // Hide raw coordinate values
        html.append(".longitude, .latitude, .elevation {  display:none; }\n");

        // Closes the only style block this method opens. Callers place the result inside the head
        // element.
        html.append("</style>\n");

    }

}
