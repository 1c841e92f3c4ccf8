/*
 * Caches fetched content on disk and keeps saved articles in their own folders. Cache files live
 * under one root, chosen once: the external cache dir if writable, otherwise an "articles" folder
 * in the internal cache dir. Inside the root are folders named by day number since the epoch, plus
 * one folder named by a per-process session id. Lookups walk back from today's folder through the
 * last keepDays folders and move older hits into today's folder, so files in use stay young. A
 * cleaner runs after a delay with a 20 second budget, removing stale day folders and unsaved
 * article folders, and moving unsaved article files back into the day cache first.
 */
package net.galdevan.wiki.cache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.articlelist.ArticleDatabase;
import net.galdevan.wiki.articlelist.SavedArticlesNotifier;
import net.galdevan.wiki.color.CacheSettings;
import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.color.FileUtils;

/**
 * Provides various cache related functions. Also schedules a cache cleanup.
 * Cached files are kept in per-day folders under the cache root, plus one folder for the current session.
 */
public class ArticleCache {

    /**
     * Null until the first sessionId() call or a setSessionId call.
     */
    private static String session;

    /**
     * -1 means not yet computed. Once set, the day is kept for the life of the process, so a run
     * that crosses midnight keeps using the day it started on.
     */
    private static int dayNumber = -1;

    private static int currentDay() {
        if(dayNumber == -1) {
            // Whole UTC days since the epoch at 86,400,000 ms per day; for example,
            // 1,700,000,000,000 ms gives day 19675.
            dayNumber = (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
        }
        return dayNumber;
    }

    private static File currentDayDir() {
        File result = dayDirFor(currentDay());
        if(result == null) {
            return null;
        }
        // Created here so callers can write straight into it; the result of mkdirs is ignored
        // because it is also false when the folder already exists.
        result.mkdirs();
        return result;
    }

    // How many days to keep
    public static int keepDays = 5;

    /**
     * Memoized in cachePath after the first writable directory is found. Returns null when neither
     * directory is writable, which every caller below must handle.
     */
    private static String cacheRoot() {
        if (cachePath != null) {
            return cachePath;
        }
        File cacheDir = WikiApplication.appContext.getExternalCacheDir();
        if (cacheDir != null) {
            String path = cacheDir.getAbsolutePath();
            if (FileUtils.canWriteDir(path)) {
                cachePath = path;
                return cachePath;
            }
        }
        cacheDir = WikiApplication.appContext.getCacheDir();
        if (cacheDir != null) {
            // The internal fallback uses a subfolder. Any mkdirs exception is swallowed because
            // canWriteDir makes the final decision.
            String path = cacheDir.getAbsolutePath() + "/articles";
            try {
                new File(path).mkdirs();
            } catch(Exception e) {}

            if (FileUtils.canWriteDir(path)) {
                cachePath = path;
                return cachePath;
            }
        }
        return null;
    }

    // /sdcard/Android/data/.../files/articles
    public static File articlesDir() {
        return WikiApplication.appContext.getExternalFilesDir("articles");
    }

    public static File sessionDir() {
        String root = cacheRoot();
        if(root == null)
            return null;
        // The session folder sits beside the day folders; cleanStaleDirs skips it by name.
        root += "/" + sessionId();
        File result = new File(root);
        result.mkdirs();
        return result;
    }

    public static String sessionId() {
        if(session == null) {

            // A random UUID gives each process a fresh session folder unless setSessionId restored
            // an earlier one.
            session = UUID.randomUUID().toString();
        }
        return session;
    }

    /**
     * Takes effect for every later sessionDir call. Passing null makes the next sessionId() call
     * generate a new id.
     */
    public static void setSessionId(String sessionId) {
        session = sessionId;
    }

    private static File dayDirFor(int day) {
        String root = cacheRoot();
        if(root == null)
            return null;
        root += "/" + day;
        // Only builds the path; the folder is not created here.
        return new File(root);
    }

    public static File findCachedFile(String url) {
        // The URL is reduced to a 30-character key, and a hit in an older day folder is moved to
        // today's folder.
        return findOrCreateFile(hashKey(url));
    }

    public static File articleFile(String articleUrl) {
        File articleDir = articlesDir().getAbsoluteFile();
        return new File(articleDir, fileName(articleUrl));
    }

    public static File cachedFileIn(String articleUrl, String url, boolean createDir) {
        return fileIn(articleUrl, fileName(url), createDir);
    }

    public static String hashKey(String key) {
        // Requires the hash to be at least 30 characters, otherwise substring throws.
        return DeviceUtils.hash(key).substring(0, 30);
    }

    public static void migrateFile(String articleUrl, String url) {
        File sourceFile = findCachedFile(url);
        // Copies a URL's day-cache file into the article's folder. A target of equal length is
        // treated as already migrated, and copy failures are ignored.
        if(sourceFile.exists()) {
            File target = cachedFileIn(articleUrl, url, true);
            try {
                if (target.exists() && target.length() == sourceFile.length()) {
                    return; // same
                }
                FileUtils.copyFile(sourceFile, target);
            } catch (IOException e) {

            }
        }
    }

    /**
     * The path is relative to today's folder. Returns null when there is no cache root.
     */
    public static File todayFile(String path) {
        File result = currentDayDir();
        if(result == null) {
            return null;
        }
        result = new File(result, path);
        return result;
    }

    /**
     * Any failure to delete is swallowed.
     */
    public static void deleteSessionFile(String path) {
        try {
            File file = sessionFile(path);
            if(file != null) {
                file.delete();
            }
        } catch(Exception e) {}
    }


    public static File findFile(String path, boolean updateAtime) {
        int today = currentDay();
        // The bound is inclusive, so keepDays + 1 folders are checked; with today 19675 and
        // keepDays 5, that is 19675 down to 19670.
        for(int i = today; i >= (today - keepDays); i--) {
            File dir = dayDirFor(i);
            if(dir == null)
                continue;
            File file = new File(dir, path);
            if(file.exists()) {
                // Moving an older hit into today's folder keeps it clear of the cleaner, which
                // drops folders older than today - keepDays. The rename result is not checked, and
                // today's path is returned either way.
                if(i < today && updateAtime) {
                    File result = todayFile(path);
                    file.renameTo(result);
                    return result;
                }
                return file;
            }
        }
        // On a miss, returns today's path without creating the file, so callers can write there.
        // Returns null if there is no root.
        return todayFile(path);
    }

    public static File sessionFile(String path) {
        File result = sessionDir();
        if(result == null) {
            return null;
        }
        result = new File(result, path);
        return result;
    }

    public static String fileName(String path) {
        return hashKey(path);
    }
    public static File findOrCreateFile(String path) {
        return findFile(path, true);
    }

    /**
     * setChanged is called first because a plain Observable drops notifications unless its changed
     * flag is set.
     */
    public static Observable changes = new Observable() {
        @Override
        public synchronized void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };




    public static void saveStringBuilder(String path, StringBuilder sb) {
        try {
            // Reads the builder's backing array and count through reflection so the text is
            // written without a copy. If the fields are missing or inaccessible, it falls back to
            // copying with getChars. Either way the output goes to the session folder.
            Field value = sb.getClass().getSuperclass().getDeclaredField("value");
            value.setAccessible(true);
            char[] chars = (char[])value.get(sb);
            Field count = sb.getClass().getSuperclass().getDeclaredField("count");
            count.setAccessible(true);
            int length = count.getInt(sb);
            writeChars(path, chars, length, true);
        } catch(Exception e) {
            e.printStackTrace();
            // An empty builder yields an empty array and therefore an empty file.
            char[] chars = new char[sb.length()];
            if(sb.length() > 0) {
                sb.getChars(0, sb.length(), chars, 0);
            }
            writeCharArray(path, chars, true);
        }
    }

    /**
     * The article folder is named by the hash of the article URL. createDirs creates only that
     * folder, not the file.
     */
    public static File fileIn(String articleUrl, String path, boolean createDirs) {
        File result = articleFile(articleUrl);
        if(createDirs && !result.exists()) {
            result.mkdirs();
        }
        return new File(result, path);
    }

    /**
     * A null articleUrl skips the article folder. Otherwise the article's own copy wins, and the
     * fallback is the day-cache lookup, which may move the file into today's folder.
     */
    public static File findFileIn(String articleUrl, String path) {
        if(articleUrl != null) {
            File articleResult = fileIn(articleUrl, path, false);
            if(articleResult.exists()) {
                return articleResult;
            }
        }
        return findOrCreateFile(path);
    }

    private static void writeChars(String path, char[] chars, int length, boolean session) {
        File result = session ? sessionFile(path) : todayFile(path);
        if(result == null) {
            return;
        }
        // FileWriter overwrites any existing file and uses the platform default charset;
        // try-with-resources closes it.
        try (FileWriter writer = new FileWriter(result)) {
            writer.write(chars, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeCharArray(String path, char[] chars, boolean session) {
        writeChars(path, chars, chars.length, session);
    }

    public static void scheduleCleanup(boolean forceCleanup) {
        // Cache mode 0 turns cleanup off. Otherwise one cleaner run is queued 10 seconds later on
        // the background executor.
        if(CacheSettings.getCacheMode() == 0)
            return;
        WikiApplication.backgroundExecutor.schedule(new CacheCleaner(), 10, TimeUnit.SECONDS);
    }

    /**
     * The cache root memo filled by cacheRoot.
     */
    private static String cachePath = null;
    /**
     * Each run sets a deadline 20 seconds ahead. The loops check it between entries and stop
     * early, leaving the rest for a later run.
     */
    private static class CacheCleaner implements Runnable {
        long deadline = -1;

        /**
         * Deletes files, recurses into subfolders, then removes the folder itself; that final
         * delete fails if anything inside could not be removed.
         */
        private void deleteRecursively(File root) {
            // a plain file lists nothing
            for(File file : root.isDirectory() ? root.listFiles() : new File[0]) {
                if(file.isFile()) {
                    file.delete();
                } else if(file.isDirectory()) {
                    deleteRecursively(file);
                }
            }
            root.delete();
        }

        private void cleanExternalFiles() {
            File externalFiles = WikiApplication.appContext.getExternalFilesDir(null);
            // Everything in the external files dir except the articles folder is removed.
            for(File file : externalFiles.listFiles()) {
                if(!file.getName().equals("articles")) {
                    deleteRecursively(file);
                }
            }
        }

        public void cleanOldArticles() {
            // With no saved-article store, the whole pass is skipped, since every folder would
            // otherwise look unsaved.
            ArticleDatabase store = SavedArticlesNotifier.getSavedStore();
            if(store == null) {
                return;
            }
            File[] files = articlesDir().listFiles();
            for(File file : files) {
                // .nomedia is kept and loose files are deleted. A folder whose name is not a
                // cached id has its files moved into the day cache before it is deleted.
                if(!file.getName().equals(".nomedia")) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        if (!store.isCachedId(file.getName())) {
                            migrateFiles(file);
                            deleteRecursively(file);
                        }
                    }
                }
                if(System.currentTimeMillis() > deadline)
                    return;
            }
        }

        @Override
        public void run() {
            deadline = System.currentTimeMillis() + 20000;
            // The root may be the internal fallback, so the external cache dir is handled
            // separately below.
            String externalCacheDir = cacheRoot();
            File externalCache = WikiApplication.appContext.getExternalCacheDir();
            String cacheDir = null;
            if(externalCache != null) {
                cacheDir = externalCache.getAbsolutePath();
            }

            if(externalCacheDir != null) {
                cleanStaleDirs(externalCacheDir);
            }

            // Also prunes the external cache dir when the root is elsewhere, so day folders left
            // there from runs where it was the root still expire.
            if(externalCacheDir == null || (cacheDir != null && !externalCacheDir.equals(cacheDir))) {
                cleanStaleDirs(cacheDir);
            }
            if(System.currentTimeMillis() > deadline)
                return;
            // The remaining steps run only if the deadline has not passed after pruning.
            ensureNoMediaFiles();

            cleanOldArticles();
            cleanExternalFiles();
        }

        public void ensureNoMediaFiles() {
            try {
                File articles = articlesDir();
                File nomedia = new File(articles, ".nomedia");
                if (!nomedia.exists()) {
                    // A .nomedia file tells Android's media scanner not to index the folder's
                    // contents.
                    nomedia.createNewFile();
                }
                File extCache = WikiApplication.appContext.getExternalCacheDir();
                nomedia = new File(extCache, ".nomedia");
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (IOException e) {

            }
        }

        private void migrateFiles(File articleDir) {
            File[] files = articleDir.listFiles();
            for(File file : files) {
                if(file.isFile()) {
                    // Article files are named by the same hash keys as day-cache files. An
                    // equal-length copy counts as a duplicate and is dropped; otherwise the
                    // article copy replaces the cached one in today's folder.
                    File dest = findOrCreateFile(file.getName());
                    if(dest.exists()) {
                        if(file.length() == dest.length()) {
                            file.delete();
                        } else {
                            dest.delete();
                            file.renameTo(dest);
                        }
                    } else {
                        file.renameTo(dest);
                    }
                }
            }
        }

        public void cleanStaleDirs(String cacheDirPath) {
            File cacheDir = new File(cacheDirPath);
            File staleDir = null;
            String session = sessionId();
            int today = currentDay();
            // With today 19675 and keepDays 5, folder "19669" is stale (below 19670), "19685" is
            // kept, and "19686" is stale. Non-numeric folders other than the session folder are
            // deleted at once.
            for(File file : cacheDir.listFiles()) {
                if (file.isFile() && !file.getName().equals(".nomedia")) {
                    file.delete();
                } else if(file.isDirectory()) {
                    if(!file.getName().equals(session) && !file.getName().equals(".nomedia")) {
                        try {
                            int day = Integer.parseInt(file.getName());
                            if(day < today - keepDays || day > today + 10) {
                                // Only the last stale folder seen is remembered, so each call
                                // removes at most one.
                                staleDir = file;
                            }
                        } catch(NumberFormatException e) {
                            deleteRecursively(file);
                        }
                    }
                }
                if(System.currentTimeMillis() > deadline) {
                    return;
                }
            }
            if(staleDir != null) {
                deleteRecursively(staleDir);
            }
        }


    }
}
