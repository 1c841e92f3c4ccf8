/*
 * Holds the settings of one wiki, read from its JSON definition, and derives from them the URLs
 * the app needs. These are MediaWiki API queries, article links and the reverse mapping from a
 * link to a PageTitle. WikiDatabase.wikiFromCursor builds instances and then sets parserConfig on
 * them. buildShortcut chains a download of the wiki's icon through RxJava into a launcher shortcut
 * that opens either the wiki's start page or its search.
 */
package net.galdevan.wiki.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.palette.graphics.Palette;

import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.activities.SearchActivity;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.BitmapDrawer;
import net.galdevan.wiki.color.ImageLoader;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.page.ParserConfig;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

public class WikiInfo implements Serializable {

    public String id;
    public String name;
    public String hostname;
    public String articleBase;
    /**
     * Base for links shown to the user; visibleArticleUrl falls back to articleBase when the JSON
     * lacks this key.
     */
    public String visibleArticleBase;
    public String api;
    public String language;
    public String mainPage;
    /**
     * Default used when the JSON has no category key.
     */
    public String category = "Wikis";
    public String homepage;
    public String urlScheme;
    public String logo = null;
    /**
     * Not read from JSON; when it is set, getIconUrl prefers it over logo.
     */
    public String customIcon = null;
    public String script = null;
    public String searchMethod = "htmlparser";
    public String hashtag = null;
    public String description = null;
    public String license = null;
    public String licenseUrl = null;
    public String keywords = null;
    /**
     * Filled from a separate column by WikiDatabase.wikiFromCursor, not by the constructor.
     */
    public ParserConfig parserConfig = null;
    public boolean supportsPopularArticles = false;

    public WikiInfo(JSONObject json)  {
        // All keys are read in one try block, so a missing required key throws and stops parsing
        // at that point, and every field after it keeps its default. id, name, hostname,
        // article_base, api, language and mainpage are required; the other keys are checked before
        // they are read.
        try {
            id = json.getString("id");
            name = json.getString("name");
            hostname = json.getString("hostname");
            articleBase = json.getString("article_base");
            if(json.has("visible_article_base")) {
                visibleArticleBase = json.getString("visible_article_base");
            }
            api = json.getString("api");
            language = json.getString("language");
            mainPage = json.getString("mainpage");
            if(json.has("category")) {
                category = json.getString("category");
            }
            if(json.has("homepage")) {
                homepage = json.getString("homepage");
            }
            if(json.has("url_scheme")) {
                urlScheme = json.getString("url_scheme");
            }
            if(json.has("logo")) {
                logo = json.getString("logo");
            }
            // When both keys are present, icon overwrites logo.
            if(json.has("icon")) {
                logo = json.getString("icon");
            }
            if(json.has("script")) {
                script = json.getString("script");
            }
            if(json.has("searchmethod")) {
                searchMethod = json.getString("searchmethod");
            }
            // optString returns "null" both for an absent key and for a JSON null, so either
            // leaves the field null, as does the literal string "null".
            if(!json.optString("hashtag", "null").equals("null")) {
                hashtag = json.getString("hashtag");
            }
            if(!json.optString("description", "null").equals("null")) {
                description = json.getString("description");
            }
            if(!json.optString("license", "null").equals("null")) {
                license = json.getString("license");
            }
            if(!json.optString("license_name", "null").equals("null")) {
                json.getString("license_name");
            }
            if(!json.optString("license_url", "null").equals("null")) {
                licenseUrl = json.getString("license_url");
            }
            if(!json.optString("keywords", "null").equals("null")) {
                keywords = json.getString("keywords");
            }
            supportsPopularArticles = json.optBoolean("supports_popular_articles", false);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSameWiki(WikiInfo wiki) {
        // Two entries count as the same wiki when their ids match, whatever their other fields
        // hold.
        if(id.equals(wiki.id)) {
            return true;
        } else {
            return false;
        }
    }

    public String searchUrl(String term) {
        try {
            // The term is form-encoded, so "a b" is sent as a+b. The query asks for at most 20
            // full-text results in JSON.
            return api+"?action=query&list=search&srlimit=20&srsearch="+ URLEncoder.encode(term, "utf-8")+"&srwhat=text&format=json";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String langLinksUrl(String articleId) {
        try{
            // llprop is encoded too, so its pipe is sent as %7C. Redirects are followed and up to
            // 500 language links are requested.
            return api+"?action=query&prop=langlinks&titles="+URLEncoder.encode(articleId, "utf-8")+"&redirects=&format=json&llprop="+URLEncoder.encode("url|langname", "utf-8")+"&lllimit=500";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public String openSearchUrl(String title) {
        try {
            return api+"?action=opensearch&search="+URLEncoder.encode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PageTitle articleFromFullUrl(String url) {

        String articleId = null;
        try {
            URL articleBaseUrl = new URL(articleBase);
            if(url.startsWith(articleBaseUrl.getPath())) {
                articleId = url.substring(articleBaseUrl.getPath().length());
            }

        } catch(MalformedURLException e) {
            // invalid article base, no article can be resolved
        }
        if(articleId != null) {
            return new PageTitle(this, articleId);
        }
        return null;
    }

    public PageTitle articleByTitle(String title) {
        PageTitle pageTitle = new PageTitle(this, title);
        pageTitle.setWiki(this);
        return pageTitle;
    }

    public PageTitle articleFromShortUrl(String url) {
        // articleUrl of an empty title is articleBase itself, so the prefix is the full base URL.
        String prefix = articleUrl("");
        if(url.startsWith(prefix)) {
            String articleId = url.substring(prefix.length());
            if(articleId.contains("?")) {
                articleId = articleId.substring(0, articleId.indexOf("?"));
            }
            try {
                articleId = URLDecoder.decode(articleId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            return new PageTitle(this, articleId);
        }
        return null;
    }

    public String articleUrl(String title) {
        try {
            // URLEncoder writes spaces as +, which then become underscores, and encoded slashes
            // are restored, so "Foo bar/baz" becomes Foo_bar/baz. A real plus in the title is
            // already %2B at that point, so it is not turned into an underscore.
            String titleEnc = URLEncoder.encode(title, "utf-8");
            titleEnc = titleEnc.replace("+", "_");
            titleEnc = titleEnc.replace("%2F", "/");
            return articleBase+titleEnc;
        } catch (UnsupportedEncodingException e) {

        }
        // Reached only when encoding fails, giving the base without any title.
        return articleBase;
    }

    public String rawArticleUrl(String title) {
        // The title is appended as given, with no encoding.
        return articleBase + title;
    }

    public String visibleArticleUrl(String title) {
        String base = visibleArticleBase;
        if(base == null) {
            base = articleBase;
        }
        // The title is expected to be already encoded: only + and %2F are rewritten, and no
        // encoding is done here.
        String titleEnc = title.replace("+", "_");
        titleEnc = titleEnc.replace("%2F", "/");
        return base + titleEnc;
    }

    public String categoryUrl(final String title) {
        try {
            // clshow=!hidden leaves out hidden categories; redirects are followed and up to 500
            // categories are requested.
            return api+"?action=query&prop=categories&titles="+URLEncoder.encode(title, "utf-8")+"&redirects=&format=json&clshow="+URLEncoder.encode("!hidden", "utf-8")+"&cllimit=500";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public PageTitle openMainPage() {
        PageTitle pageTitle = new PageTitle(this, mainPage);
        pageTitle.setWiki(this);
        return pageTitle;
    }

    public String getDisplayName(boolean alwaysShowLanguage) {
        // The language code is added when asked for or when it differs from the app language: name
        // Foo in de, with the app in en, gives "Foo (de)".
        return name
                + (alwaysShowLanguage || !language.equals(AppSettings.getLanguage())
                ? " ("+language+")"
                : "");
    }

    public String getIconUrl() {
        if(customIcon != null) {
            return customIcon;
        }
        return logo;
    }

    public boolean isRightToLeft() {
        if(language == null) {
            return false;
        }
        // Only the codes he, fa and ar count as right-to-left; any other code, or a missing one,
        // is left-to-right.
        return language.equals("he") || language.equals("fa") || language.equals("ar");
    }

    public PageTitle openHomepage() {
        // homepage is null when the JSON has none; buildShortcut checks for that case and uses
        // mainPage instead.
        PageTitle pageTitle = new PageTitle(this, homepage);
        pageTitle.setWiki(this);
        return pageTitle;
    }

    /**
     * Builds the shortcut lazily: nothing is fetched until the returned Observable is subscribed.
     * The icon is downloaded, decoded from the article cache and drawn onto a full-size bitmap. It
     * is then placed in a ShortcutInfoCompat whose intent opens either the search or the start
     * page.
     */
    public Observable<ShortcutInfoCompat> buildShortcut(Context context, boolean withSearchIntent) {
        String url = getIconUrl();


// the icon is at most 108 dp; on Android 8.0 and later it is also limited by the
// launcher's maximum icon size plus the adaptive icon insets
        int iconSize = Integer.MAX_VALUE;
        int iconSizeWithoutInsets = Integer.MAX_VALUE; // set to a very large value so that it doesnt mess with the min() call below
        // Before API 26 both sizes stay at Integer.MAX_VALUE, so the 108 dp cap below decides
        // iconSize on its own. From API 26 on, the launcher limit is widened by the extra inset on
        // both sides: with a limit of 96 px and an inset fraction of 0.25, iconSize is 96 × 1.5 =
        // 144.
        if(Build.VERSION.SDK_INT >= 26) {
            ShortcutManager shortcutManager = WikiApplication.appContext.getSystemService(ShortcutManager.class);
            iconSizeWithoutInsets = Math.min(shortcutManager.getIconMaxHeight(), shortcutManager.getIconMaxWidth());
            iconSize = (int) (iconSizeWithoutInsets * (AdaptiveIconDrawable.getExtraInsetFraction() * 2.0f + 1.0f));
        }


        // At density 2 the cap is 216 px, so the 144 px from the example above wins.
        iconSize = Math.min((int) (108.0f*AppSettings.density), iconSize);

// the logo is requested at about 1/2.3 of the icon size
        int logoSize = (int)(iconSize / 2.3);

        // The Thumbor request scales the logo to a logoSize square, e.g. 62 px for a 144 px icon,
        // with smart cropping, and asks for WEBP on API 18 and later.
        ThumborUrlBuilder request = ImageLoader.getInstance().buildImage(url);
        request.resize(logoSize, logoSize);
        request.smart();

        if (Build.VERSION.SDK_INT >= 18) {
            request.filter(new String[]{ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP) });
        }

        // The resized Thumbor URL is listed before the original icon URL. fetchString emits the
        // name of the file the download was stored under.
        Downloader.DownloadRequest downloadRequest = new Downloader.DownloadRequest(new String[]{request.toUrl(), url });
        Observable<String> filenameObservable = Downloader.fetchString(downloadRequest);

        System.out.println("samtest: timeouttest: request bitmap for: " + name + "; " + url);

        Observable<Bitmap> bitmapObservable = filenameObservable
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        System.out.println("samtest: timeouttest: bitmap observable returned oncomplete");

                    }
                })
                .map(new Func1<String, Bitmap>() {
                    @Override
                    public Bitmap call(String filename) {

                        System.out.println("samtest: timeouttest: bitmap observable got something: for: "+name+"; " + filename);

                        // The emitted name is looked up in the article cache. If no file exists
                        // there, the map yields null, which the later steps treat as no logo.
                        File file = ArticleCache.findOrCreateFile(filename);

                        if(file.exists()) {
                            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                            return bm;

                        }

                        return null;
                    }
                });

        // These copies are needed because iconSize is reassigned above, and the anonymous classes
        // below can capture only effectively final locals.
        final int finalIconSize = iconSize;
        final int finalIconSizeWithoutInsets = iconSizeWithoutInsets;

        if(withSearchIntent) {
                // Only the search shortcut waits at most 4 seconds. A timeout or any download
                // error becomes a null bitmap, so the shortcut is still built, with the search
                // glyph and Color.DKGRAY as the paint tint.
                bitmapObservable = bitmapObservable
                        .timeout(4, TimeUnit.SECONDS)
                        .onErrorReturn(new Func1<Throwable, Bitmap>() {
                            @Override
                            public Bitmap call(Throwable throwable) {
                                return null;
                            }
                        })
                        .map(new Func1<Bitmap, Bitmap>() {
                            @Override
                            public Bitmap call(Bitmap bitmap) {
                                // The search glyph takes a third of the icon but never more than
                                // the launcher limit: for 144 px that gives 48 px and an inset of
                                // (144 - 48) / 2 = 48 on each side.
                                int bitmapSize = Math.min(finalIconSize / 3, finalIconSizeWithoutInsets);

                                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), net.galdevan.wiki.R.drawable.ic_action_search);
                                int colorIcon = -1118482;
                                float[] hsv = {0, 0, 0};

                                int usedBg = Color.DKGRAY;

                                if (bitmap != null) {

                                    // The logo's dominant color becomes the background tint,
                                    // applied to the paint with SRC_IN.
                                    Palette palette = Palette.from(bitmap).generate();

                                    usedBg = palette.getDominantColor(Color.DKGRAY);
                                    Color.colorToHSV(palette.getVibrantColor(colorIcon), hsv);

                                    // A vibrant color with saturation above 0.05 is turned into a
                                    // pale tone of the same hue (saturation 0.1, value 0.9) for
                                    // the glyph. A grey or missing vibrant color keeps the
                                    // default.
                                    if (hsv[1] > 0.05) {
                                        hsv[1] = 0.1f;
                                        hsv[2] = 0.9f;
                                        colorIcon = Color.HSVToColor(hsv);
                                    }
                                }


                                Paint paint = new Paint();
                                paint.setColorFilter(new PorterDuffColorFilter(usedBg, PorterDuff.Mode.SRC_IN));

                                int inset = (finalIconSize-bitmapSize)/2;
                                bitmap = BitmapDrawer.drawCentered(icon, colorIcon, paint, finalIconSize, finalIconSize, inset, inset, inset, inset);

                                return bitmap;
                            }
                        });
        } else {
                bitmapObservable = bitmapObservable
                    .map(new Func1<Bitmap, Bitmap>() {
                        @Override
                        public Bitmap call(Bitmap bitmap) {
                            // Without a logo the null passes through, and the shortcut gets no
                            // icon.
                            if (bitmap != null) {
                                int colorText = -1;
                                float[] hsv = {0, 0, 0};

                                // The logo area is the smaller of the launcher limit and the icon
                                // size divided by 2.3: for 144 px and a 96 px limit that is 62, so
                                // the inset is (144 - 62) / 2 = 41.
                                int inset = (finalIconSize - Math.min(finalIconSizeWithoutInsets, (int) (finalIconSize / 2.3))) / 2;

                                Palette palette = Palette.from(bitmap).generate();
                                // The same pale-tone rule used for the search glyph picks the
                                // color passed along with the logo.
                                Color.colorToHSV(palette.getVibrantColor(colorText), hsv);

                                if (hsv[1] > 0.05) {
                                    hsv[1] = 0.1f;
                                    hsv[2] = 0.9f;
                                    colorText = Color.HSVToColor(hsv);
                                }

                                bitmap = BitmapDrawer.drawCentered(bitmap, colorText, null, finalIconSize, finalIconSize, inset, inset, inset, inset);
                            }
                            return bitmap;
                        }
                    });
        }

        return bitmapObservable
                .map(new Func1<Bitmap, ShortcutInfoCompat>() {
                    @Override
                    public ShortcutInfoCompat call(Bitmap bitmap) {

                        Intent intent;
                        // Both intents carry the wiki id as the wikiid extra. The search intent
                        // targets SearchActivity with ACTION_SEARCH and a data URI built by
                        // articleUrl.
                        if (withSearchIntent) {
                            intent = new Intent(Intent.ACTION_SEARCH, Uri.parse(articleUrl("miniwiki:search")),
                                    context, SearchActivity.class);
                            intent.putExtra("wikiid", WikiInfo.this.id);
                        } else {
                            // The start page is homepage when it is set, otherwise mainPage.
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(articleUrl(WikiInfo.this.homepage != null ? WikiInfo.this.homepage : WikiInfo.this.mainPage)),
                                    context, BrowserActivity.class);
                            intent.putExtra("wikiid", WikiInfo.this.id);
                        }

                        // The search: and shortcut: prefixes keep the two shortcuts of one wiki
                        // under distinct ids, and building the same kind again reuses the same id.
                        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(WikiApplication.appContext,
                                (withSearchIntent ? "search:" : "shortcut:") + WikiInfo.this.id);

                        // getDisplayName(false) adds the language code only when it differs from
                        // the app language.
                        builder.setShortLabel(getDisplayName(false));
                        builder.setLongLabel(getDisplayName(false));
                        // without a logo file there is no bitmap, and the shortcut goes without an icon
                        if (bitmap != null) {
                            builder.setIcon(IconCompat.createWithAdaptiveBitmap(bitmap));
                        }
                        builder.setActivity(withSearchIntent ? new ComponentName(context, SearchActivity.class) : new ComponentName(context, BrowserActivity.class));
                        builder.setIntent(intent);
                        return builder.build();
                    }
                });
    }

}
