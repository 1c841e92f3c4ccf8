/*
 * Wraps the local SQLite database of wiki definitions, which is filled from SQL scripts rather
 * than built in code. On first open, onCreate makes the status table and runs a bundled gzip
 * script whose lines create and fill the wikis and wikilinks tables; importFile later swaps those
 * rows for a downloaded script. The query methods return open cursors that the caller must close.
 * wikiFromCursor turns a wikis row into a WikiInfo when the cursor's columns follow the order used
 * by queryById.
 */
package net.galdevan.wiki.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.page.ParserConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class WikiDatabase extends SQLiteOpenHelper {

    public WikiDatabase(Context context) {
        // Schema version 2; opening a database stored with an older version runs onUpgrade, which
        // rebuilds everything. Deleting the file here, before any getReadableDatabase or
        // getWritableDatabase call, makes the next open run onCreate and import the bundled data
        // again.
        super(context, "wikis", null, 2);
        if(AppSettings.resetWikiDatabase) {
            context.deleteDatabase("wikis");
        }
    }

    public Cursor queryByLanguageAndCategory(String category, String language) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("wikis", new String[]{
                "id", "name", "language", "data", "parserconfig", "category"}, "language = ? and category = ?",
                new String[] { language, category }, null, null, "name", null);
        return cur;
    }

    public Cursor searchWikis(String term) {
        SQLiteDatabase db = getReadableDatabase();

        // The term is wrapped in % wildcards for a substring match on three columns; a % or _
        // inside the term also acts as a LIKE wildcard. Only the id column comes back, so
        // wikiFromCursor returns null on this cursor.
        String like = "%" + term + "%";

        return db.query("wikis", new String[]{"id"},
                "(description like ?) or (keywords like ?) or (name like ?)", new String[]{like, like, like}, null, null, null, null);
    }

    public Cursor findByUrlPrefix(final String url) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.query("wikilinks", new String[]{"urlprefix", "wikiid"},
                "? like urlprefix || '%'", new String[] { url }, null, null, null, null);

        return cur;
    }

    public Cursor queryCategories(String language) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("wikis", new String[]{
                "category"}, "language = ?",
                new String[] { language }, "category", null, null, null);
        return cur;
    }

    public int countInLanguage(String language) {
        SQLiteDatabase db = getReadableDatabase();

        // count(*) always yields exactly one row, so moveToFirst succeeds even when no wiki
        // matches, and the result is then 0.
        Cursor c = db.rawQuery("select count(*) from wikis where language=?", new String[]{String.valueOf(language)});
        c.moveToFirst();
        int val = c.getInt(0);
        c.close();
        return val;
    }

    public Cursor queryById(String id) {
        if(id == null) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("wikis", new String[]{"id", "name", "language", "data", "parserconfig"},
                "id = ?", new String[]{id}, null, null, null, null);
        return cur;
    }

    public String getStatusEntry(String name) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("status", new String[]{"entry"}, "name = ?", new String[]{
                name},null,null,null, null);

        try {
            // name is the primary key of status, so at most one row matches; null means there is
            // no entry.
            if(c.moveToFirst()) {
                return c.getString(0);
            }
            return null;
        } finally {
            c.close();
        }
    }
    public Cursor queryLanguages() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("wikis", new String[]{"language"}, null, null, "language", null, null, null);
        return cursor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The status table and the imported script commit together only when the import reports
        // success; otherwise endTransaction rolls all of it back and the database stays empty.
        db.beginTransaction();

// note: if you change the schema, you need to increase the database version and write upgrade code
        db.execSQL("CREATE TABLE status(name TEXT PRIMARY KEY,entry TEXT);");
        if(importBundledData(db)) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before onCreate, so an upgrade loses the status entries as well
        // as the wiki data.
        db.execSQL("drop table if exists wikis");
        db.execSQL("drop table if exists status");
        db.execSQL("drop table if exists wikilinks");
        onCreate(db);
    }

    public static WikiInfo wikiFromCursor(Cursor cur) {
        WikiInfo info = null;
        // Column order matters: 0 is the id, 3 the wiki JSON and 4 the parser config JSON, as in
        // queryById and queryByLanguageAndCategory. Cursors with fewer than three columns, such as
        // the one from searchWikis, give null. The cursor must already be positioned on a row.
        if(cur.getColumnCount() < 3) {
            return null;
        }

        String id = cur.getString(0);
        if(cur.getColumnCount() > 3) {
            String data = cur.getString(3);
            try {
                JSONObject json = new JSONObject(data);
                info = new WikiInfo(json);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        if(cur.getColumnCount() > 4) {
            String data = cur.getString(4);
            try {
                info.parserConfig = new ParserConfig(new JSONObject(data));
            }  catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private boolean importBundledData(SQLiteDatabase db) {
        try {

            // The asset is read as a gzip stream of SQL text, one statement per line.
            InputStream stream = WikiApplication.appContext.getAssets().open("data.zip");
            GZIPInputStream zis = new GZIPInputStream(stream);
            boolean val = importSql(db, zis);
            zis.close();
            return val;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean importSql(SQLiteDatabase db, InputStream zipInputStream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream), 1024);
            String line = null;
            // execSQL runs a single statement, so each line must hold exactly one complete
            // statement, and a statement spread over several lines fails. A bad statement throws
            // SQLException out of this method rather than returning false.
            while((line = reader.readLine()) != null) {
                db.execSQL(line);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void importFile(File dbfileTmp) {
        // A missing file leaves the current data untouched.
        if (!dbfileTmp.exists()) {
            return;
        }

        try (GZIPInputStream inputStream = new GZIPInputStream(new FileInputStream(dbfileTmp))) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            // Only wikis and wikilinks are replaced, and status entries are kept. The cache is
            // invalidated after the commit so it reloads the new rows. A file that is cut short or
            // holds a bad statement rolls all of it back.
            try {
                db.execSQL("delete from wikis;");
                db.execSQL("delete from wikilinks;");
                if (importSql(db, inputStream)) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }

            WikiRepository.clearCache();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }
    }
}
