package net.galdevan.wiki.cache;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.galdevan.wiki.color.FileUtils;

/**
 * Serves content://ArticleProvider/ to the WebView: a built page by its cache key (the session
 * file ArticleCache saved), an image by its hash under image/ (the cache file Downloader saved),
 * and the page scripts under assets/ (js_wiki from the app's assets, js_jquery from the jQuery
 * webjar).
 */
public class ArticleProvider extends ContentProvider {

    static final String JQUERY = "META-INF/resources/webjars/jquery/3.7.1/jquery.min.js";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        String first = segments.get(0);
        File file;
        if (first.equals("assets") && segments.size() > 1) {
            file = assetFile(segments.get(1));
        } else if (first.equals("image") && segments.size() > 1) {
            file = ArticleCache.findFile(segments.get(1), false);
        } else {
            file = ArticleCache.sessionFile(first);
        }
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** copies the script into the app's cache folder once, so that it can be handed on as a file */
    private File assetFile(String name) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), name);
        if (file.exists()) {
            return file;
        }
        try {
            InputStream in = name.equals("js_jquery")
                    ? ArticleProvider.class.getClassLoader().getResourceAsStream(JQUERY)
                    : getContext().getAssets().open(name);
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            File temp = new File(file.getPath() + ".temp");
            FileUtils.copyStream(in, new FileOutputStream(temp));
            temp.renameTo(file);
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        if (first.equals("assets")) {
            return "application/javascript";
        }
        return first.equals("image") ? "image/*" : "text/html";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
