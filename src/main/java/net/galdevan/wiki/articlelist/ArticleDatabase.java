/*
 * Stores two lists of wiki articles in one SQLite database: a browsing history and a set of saved
 * articles, with each row keyed by article title plus wiki id. insertHistory and saveArticle build
 * ContentValues and call replace, so writing the same title and wiki again deletes the old row and
 * inserts a fresh one with a new, higher id. Every list query orders by id descending, which puts
 * the most recently written entry first, and getLastArticle relies on that. Callers own the
 * cursors returned by the query methods and must close them; the boolean checks close their own.
 */
package net.galdevan.wiki.articlelist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

public class ArticleDatabase extends SQLiteOpenHelper {

    /**
     * The UNIQUE (title,wikiid) ON CONFLICT REPLACE clause makes a second row for the same article
     * replace the first. Any change here needs a matching onUpgrade branch and a higher version in
     * the constructor, because onCreate runs only for a fresh database.
     */
    final String createHistoryTableSql="CREATE TABLE history ( id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, wikiid TEXT, wikilanguage TEXT, wikicategory TEXT, visible_title TEXT, image TEXT, description TEXT, UNIQUE (title,wikiid) ON CONFLICT REPLACE)";
    /**
     * Same layout as history plus a saved flag and a cacheid column holding an ArticleCache file
     * name; cacheid is unique, so a second row with the same cache name written through replace
     * removes the first.
     */
    final String createSavedTableSql="CREATE TABLE saved ( id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, wikiid TEXT, wikilanguage TEXT, wikicategory TEXT, saved int, visible_title TEXT, image TEXT, description TEXT, cacheid TEXT UNIQUE, UNIQUE (title,wikiid) ON CONFLICT REPLACE)";


    public ArticleDatabase(Context context) {
        // Database file name and schema version. SQLiteOpenHelper compares this version with the
        // stored one and calls onUpgrade once with both numbers when the stored one is lower.
        super(context,"history",null,8);
    }

    public void insertHistory(PageTitle pageTitle, PageData pageData) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", pageTitle.getTitle());
        values.put("wikiid",pageTitle.getWiki().id);
        values.put("wikilanguage",pageTitle.getWiki().language);
        values.put("wikicategory",pageTitle.getWiki().category);
        // Null fields are left out. Because replace deletes the old row before inserting, an
        // omitted column ends up NULL rather than keeping an earlier value.
        if (pageData.visibleTitle!=null) {
            values.put("visible_title",pageData.visibleTitle);
        }
        if (pageData.image!=null) {
            values.put("image",pageData.image);
        }
        if (pageData.description!=null) {
            values.put("description",pageData.description);
        }
        // replace issues INSERT OR REPLACE, so an article already in history gets a new id and
        // moves to the top of the id desc order.
        db.replace("history", null, values);
    }

    public Cursor queryHistory(String wikiid) {
        SQLiteDatabase db = getReadableDatabase();
        // A null wikiid drops the WHERE clause and returns every row. Column order (id, title,
        // wikiid, visible_title, image, description) is read by index in getLastArticle and
        // matches querySaved.
        return db.query("history", new String[] { "id", "title", "wikiid", "visible_title", "image", "description" }, (wikiid==null?null:"wikiid = ?"), (wikiid!=null?new String[]{wikiid}:null), null, null , "id desc", null);
    }

    /**
     * Checks whether a saved row holds this cache id, the value saveArticle derives with
     * ArticleCache.fileName from the article URL. A null id counts as not saved and runs no query.
     */
    public boolean isCachedId(String cacheid) {
        if (cacheid==null) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("saved", new String[] { "cacheid" }, "cacheid= ? ", new String[] { cacheid }, null, null , null, null);
        int count=cursor.getCount();
        cursor.close();
        return count>0;

    }

    public void clearHistory() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("history", null, null);
    }

    public Cursor queryAllHistory() {
        return queryHistory(null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createHistoryTableSql);
        db.execSQL(createSavedTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch handles exactly one (old, new) pair, and SQLiteOpenHelper calls onUpgrade
        // once. A jump such as 6 to 8 therefore needs its own branch that repeats the steps of 6
        // to 7 and 7 to 8.
        if ((oldVersion==2) && (newVersion==3)) {
            db.execSQL(createSavedTableSql);
        } else if ((oldVersion==3) && (newVersion==4)) {
            db.execSQL("alter table saved add visible_title TEXT;");
            db.execSQL("alter table history add visible_title TEXT;");
        } else if ((oldVersion==4) && (newVersion==5)) {
            db.execSQL("alter table saved add image TEXT;");
            db.execSQL("alter table history add image TEXT;");
        } else if ((oldVersion==5) && (newVersion==6)) {
            db.execSQL("alter table saved add cacheid TEXT;");
            db.execSQL("create unique index cacheid_index on saved(cacheid);");
        } else if ((oldVersion==4) && (newVersion==6)) {
            db.execSQL("alter table saved add image TEXT;");
            db.execSQL("alter table history add image TEXT;");
            db.execSQL("alter table saved add cacheid TEXT;");
            db.execSQL("create unique index cacheid_index on saved(cacheid);");
        } else if ((oldVersion==6) && (newVersion==7)) {
            db.execSQL("alter table history add description TEXT;");
            db.execSQL("alter table saved add description TEXT;");
        } else if ((oldVersion==7) && (newVersion==8)) {
            db.execSQL("alter table history add wikicategory TEXT;");
            db.execSQL("alter table saved add wikicategory TEXT;");
            db.execSQL("alter table history add wikilanguage TEXT;");
            db.execSQL("alter table saved add wikilanguage TEXT;");
        } else if ((oldVersion==6) && (newVersion==8)) {
            db.execSQL("alter table history add description TEXT;");
            db.execSQL("alter table saved add description TEXT;");
            db.execSQL("alter table history add wikicategory TEXT;");
            db.execSQL("alter table saved add wikicategory TEXT;");
            db.execSQL("alter table history add wikilanguage TEXT;");
            db.execSQL("alter table saved add wikilanguage TEXT;");
        } else {
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS saved");
            onCreate(db);
        }
    }


    /**
     * Reads the first row of the all-history query, which the id desc order makes the most
     * recently inserted article. Returns null when history is empty or when WikiRepository no
     * longer knows the stored wiki id.
     */
    public PageTitle getLastArticle() {
        PageTitle pageTitle=null;
        Cursor cursor=queryAllHistory();
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            WikiInfo wiki=WikiRepository.getWiki(cursor.getString(2));
            if (wiki!=null) {
                pageTitle = new PageTitle(wiki, cursor.getString(1));
            }
        }
        cursor.close();
        return pageTitle;
    }

    public Cursor querySaved() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("saved", new String[] { "id", "title", "wikiid", "visible_title", "image", "description" }, null, null, null, null , "id desc", null);
        return c;
    }

    public void removeHistory(String title,String wikiid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("history", "title= ? and wikiid= ?", new String[]{title,wikiid});
    }

    public void removeSaved(PageTitle article) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("saved", "title= ? and wikiid= ?", new String[]{article.getTitle(),article.getWiki().id});
    }

    /**
     * Builds the filter from whichever of language and category is non-null; with both null, every
     * history row is grouped. Grouping by wikiid gives one row per wiki, with the wiki id at index
     * 1, where LoadHistoryWikisTask reads it.
     */
    public Cursor queryHistoryWikiIds(String wikilanguage, String wikicategory) {
        String selection=null;
        String[] values=null;
        if (wikilanguage!=null && wikicategory!=null) {
            values=new String[]{wikilanguage, wikicategory};
            selection="wikilanguage = ? and wikicategory = ?";
        } else {
            if (wikilanguage!=null) {
                values=new String[]{wikilanguage};
                selection="wikilanguage = ?";
            }
            if (wikicategory!=null) {
                values=new String[]{wikicategory};
                selection="wikicategory = ?";
            }
        }
        SQLiteDatabase db = getReadableDatabase();
        return db.query("history", new String[] { "id", "wikiid" }, selection, values, "wikiid" , null, "id desc", null);
    }

    public void saveArticle(PageTitle pageTitle, String visibleTitle, String image, String description) {
        // An article that is already saved is left untouched, so its row keeps its id and its
        // place in the saved list.
        if (isSaved(pageTitle)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", pageTitle.getTitle());
        values.put("saved", 0);
        values.put("wikiid",pageTitle.getWiki().id);
        values.put("wikilanguage",pageTitle.getWiki().language);
        values.put("wikicategory",pageTitle.getWiki().category);
        if (description!=null) {
            values.put("description",description);
        }
        // Stores the cache file name of the article URL so that isCachedId can match a cached file
        // back to this row.
        values.put("cacheid", ArticleCache.fileName(pageTitle.getUrl()));
        if (visibleTitle!=null) {
            values.put("visible_title",visibleTitle);
        }
        if (image!=null) {
            values.put("image",image);
        }
        db.replace("saved", null, values);
    }

    /**
     * Matches on title and wiki id, the pair the table declares unique. A null pageTitle counts as
     * not saved.
     */
    public boolean isSaved(PageTitle pageTitle) {
        if (pageTitle==null) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("saved", new String[] { "id", "title" }, "title= ? and wikiid= ?", new String[]{pageTitle.getTitle(),pageTitle.getWiki().id}, null, null , null, null);
        int count=cursor.getCount();
        cursor.close();
        return count>0;
    }
}
