/*
 * Static access to wiki metadata through a lazily created WikiDatabase, plus a map cache of
 * WikiInfo by id that every getWiki lookup shares. The Observable methods run their database work
 * on RxJava's io scheduler when subscribed, emit a single value and then complete. searchWikis
 * chains loadWikiIds into SearchResultMapper, which resolves each id through getWiki and sorts by
 * relevance. getAllWikis mixes browsing history with per-language defaults to build a short
 * suggestion list whose size depends on the screen.
 */
package net.galdevan.wiki.data;

import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.articlelist.HistoryNotifier;
import net.galdevan.wiki.page.PageTitle;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class WikiRepository {

    /**
     * Result of loadCatalog. Every array has one slot per category, and all of them follow the order
     * of the sorted categories.
     */
    public static class PageData {
        // per category: its name, the running wiki total and the parsed wikis
        public String[] categories = null;
        /**
         * Each entry is cumulative. Categories holding 3, 0 and 5 wikis give {3, 3, 8}, so
         * category i ends at offsets[i] and the last entry is the grand total.
         */
        public int[] offsets = null;
        /**
         * wikis[i] holds category i's parsed entries in cursor order; an entry is null where its
         * JSON failed to parse.
         */
        public JSONObject[][] wikis;

        /**
         * The language argument is not stored; only categoryCount sizes the three arrays.
         */
        public PageData(String language, int categoryCount) {
            categories = new String[categoryCount];
            offsets = new int[categoryCount];
            wikis = new JSONObject[categoryCount][];
        }
    }

    /**
     * Filled by getWiki and emptied by clearCache. Ids with no row, or whose row yields null, are
     * not stored, so looking them up queries the database again each time.
     */
    static Map<String,WikiInfo> cache = new HashMap<>();
    /**
     * Created on the first getDatabase call, so read it through getDatabase rather than directly.
     */
    static WikiDatabase database = null;

    /**
     * With a null category, every category of the language is listed from column 0 of the category
     * query; otherwise only the given category is used.
     */
    public static Observable<PageData> loadCatalog(final String language, final String category) {
        return Observable.create(new Observable.OnSubscribe<PageData>() {
            @Override
            public void call(Subscriber<? super PageData> subscriber) {
                Cursor allCategories;
                int categoryCount = 0;
                PageData response = null;

                if (category == null) {
                    allCategories = getDatabase().queryCategories(language);
                    categoryCount = allCategories.getCount();
                    response = new PageData(language, categoryCount);
                    allCategories.moveToFirst();
                    for (int i = 0, len = categoryCount; i < len; i++) {
                        response.categories[i] = allCategories.getString(0);
                        // A null name becomes the string "null", so the array holds no null when
                        // it is sorted and queried.
                        if (response.categories[i] == null)
                            response.categories[i] = "null";
                        allCategories.move(1);
                    }
                    allCategories.close();
                } else {
                    categoryCount = 1;
                    response = new PageData(language, categoryCount);
                    response.categories[0] = category;
                }

                // Sorting has to happen before the loop below, because offsets and wikis are
                // filled in the order of categories.
                Arrays.sort(response.categories, Categories.categoryOrder);

                int total = 0;
                for (int i = 0; i < categoryCount; i++) {
                    // The query takes the category first and the language second.
                    Cursor data = getDatabase().queryByLanguageAndCategory(response.categories[i], language);
                    total += data.getCount();
                    response.offsets[i] = total;

                    JSONObject[] wikis = new JSONObject[data.getCount()];
                    response.wikis[i] = wikis;

                    int index = 0;
                    String json;
                    JSONObject wiki;
                    while (data.moveToNext()) {
                        // Column 3 holds the wiki's JSON. A parse failure is logged and leaves
                        // null in that slot, so slots stay aligned with cursor rows.
                        json = data.getString(3);
                        wiki = null;
                        try {
                            wiki = new JSONObject(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        wikis[index++] = wiki;
                    }
                    data.close();
                }

                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The id is the app language plus "wikipedia", so "de" gives "dewikipedia". If that is
     * missing, "enwikipedia" is tried, and the result can still be null.
     */
    public static WikiInfo getDefaultWiki() {
        WikiInfo defaultWiki = getWiki(AppSettings.getLanguage() + "wikipedia");
        if (defaultWiki == null) {
            defaultWiki = getWiki("enwikipedia");
        }
        return defaultWiki;
    }

    /**
     * Uses the first row of findByUrlPrefix, where column 0 is a prefix and column 1 a wiki id.
     * The part of url after the prefix's length is URL-decoded as UTF-8 into the page title, so a
     * 10-character prefix leaves the title from index 10 on. Returns null when no row or no wiki
     * is found.
     */
    public static PageTitle resolveArticle(String url) {
        PageTitle article = null;
        Cursor wikiUrls = getDatabase().findByUrlPrefix(url);
        if (wikiUrls.getCount() > 0) {
            wikiUrls.moveToFirst();
            WikiInfo info = getWiki(wikiUrls.getString(1));
            if (info != null) {
                String prefix = wikiUrls.getString(0);
                try {
                    // Every Java platform supports UTF-8, so the empty catch is not expected to
                    // run.
                    article = new PageTitle(info, URLDecoder.decode(url.substring(prefix.length()), "utf-8"));
                } catch (UnsupportedEncodingException e) {

                }
            }
        }
        wikiUrls.close();
        return article;
    }

    /**
     * Checks the cache first, then the first row of queryById; the cursor is closed on both the
     * found and the not-found paths.
     */
    public static WikiInfo getWiki(String wikiId) {
        if (wikiId == null) return null;
        if (cache.containsKey(wikiId)) {
            return cache.get(wikiId);
        }
        Cursor data = getDatabase().queryById(wikiId);
        WikiInfo info = null;
        if (data.getCount() > 0) {
            data.moveToFirst();
            info = WikiDatabase.wikiFromCursor(data);
            if (info != null) {
                cache.put(wikiId, info);
            }
            data.close();
            return info;
        } else {
            data.close();
            return null;
        }
    }

    static public void clearCache() {
        cache.clear();
    }

    /**
     * Returns 8 on tablets; otherwise 5 when the longer screen side exceeds 620 and 4 when it does
     * not, so a 720 by 1280 screen gives 5.
     */
    private static int getMaxResults() {
        if (AppSettings.isTablet) return 8;
        return Math.max(AppSettings.screenWidth, AppSettings.screenHeight) > 620 ? 5 : 4;
    }

    public static WikiDatabase getDatabase() {
        if (database == null) {
            database = new WikiDatabase(WikiApplication.appContext);
        }
        return database;
    }

    /**
     * Emits the column-0 id of each search row, in cursor order, as one list.
     */
    public static Observable<List<String>> loadWikiIds(final String query) {
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                Cursor c = getDatabase().searchWikis(query);
                List<String> result = new ArrayList<>(c.getCount());
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                    result.add(c.getString(0));
                c.close();
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public static Observable<Integer> countWikis(final String language) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                int total = getDatabase().countInLanguage(language);
                subscriber.onNext(total);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The language is read when searchWikis is called, not on subscription; the mapper then sorts
     * on the thread that emits the ids.
     */
    public static Observable<List<WikiInfo>> searchWikis(final String query) {
        final String language = AppSettings.currentLanguage();
        return loadWikiIds(query).map(new SearchResultMapper(language, query));
    }

    public static Observable<List<WikiInfo>> loadAllWikis() {
        return Observable.create(new Observable.OnSubscribe<List<WikiInfo>>() {
            @Override
            public void call(Subscriber<? super List<WikiInfo>> subscriber) {
                subscriber.onNext(getAllWikis());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns null, with no fallback suggestions, when the history cursor is null. Otherwise it
     * first takes wikis from history in the store's order, reading the id from column 1 and
     * skipping ids that resolve to nothing.
     */
    public static List<WikiInfo> getAllWikis() {
        Cursor c = HistoryNotifier.getHistoryStore().queryHistoryWikiIds(null, null);
        List<WikiInfo> result = null;
        int added = 0;

        int maxResults = getMaxResults();
        if (c != null) {
            result = new ArrayList<>(c.getCount());
            for (c.moveToFirst(); !c.isAfterLast() && added < maxResults; c.move(1)) {
                String wiki = c.getString(1);
                if (wiki != null) {
                    WikiInfo info = getWiki(wiki);
                    if (info != null) {
                        result.add(info);
                        added++;
                    }
                }
            }
            if (added < maxResults) {
                String lang = AppSettings.getLanguage();
                String[] expectedSuggestions = LanguageSites.getSitesForLanguage(lang);
                // A language with fewer than 3 known sites falls back to a fixed list of nine ids
                // built from the language code.
                if (expectedSuggestions.length < 3) {
                    expectedSuggestions = new String[]{
                            lang + "wikipedia",
                            lang + "wikiquote",
                            lang + "lurkmore",
                            lang + "sonako",
                            lang + "uncyclopedia",
                            lang + "wikivoyage",
                            lang + "memoryalpha",
                            lang + "gta",
                            lang + "kamelopedia"
                    };
                }
                // Fills only the slots left over: with a limit of 5 and 2 history wikis, at most 3
                // are added. Wikis already in the list are skipped through contains, which relies
                // on WikiInfo.equals.
                for (int i = 0; i < expectedSuggestions.length && added < maxResults; i++) {
                    WikiInfo info = getWiki(expectedSuggestions[i]);
                    if (info != null && result.contains(info) == false) {
                        result.add(info);
                        added++;
                    }
                }
            }
            c.close();
        }
        return result;
    }

}
