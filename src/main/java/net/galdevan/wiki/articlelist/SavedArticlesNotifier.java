/*
 * Announces changes to saved articles to observers of instance, and stores them in the same
 * database as the history. Saving and removal run on the application's background executor, and
 * observers are notified after the store call returns. This is a separate observable from
 * HistoryNotifier, so history observers are not told about saves.
 */
package net.galdevan.wiki.articlelist;

import java.util.Observable;

import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.browser.PageLoader;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

public class SavedArticlesNotifier extends Observable {
    public static SavedArticlesNotifier instance = new SavedArticlesNotifier();

    public static ArticleDatabase getSavedStore() {
        return HistoryNotifier.getHistoryStore();
    }

    public static void saveArticle(final PageTitle title, final String displayTitle, final String imageUrl, final String description, final boolean prefetch) {
        Runnable go = new Runnable() {
            public void run() {
                getSavedStore().saveArticle(title, displayTitle, imageUrl, description);
                // With prefetch set, the page load is started after the store write and before
                // observers are notified.
                if (prefetch) {
                    PageLoader.prefetch(title, false);
                }
                instance.setChanged();
                instance.notifyObservers();
            }

        };

        WikiApplication.backgroundExecutor.execute(go);

    }

    public static void saveArticle(PageTitle title, PageData pageData, boolean prefetch) {
        saveArticle(title, pageData.visibleTitle, pageData.image, pageData.description, prefetch);
    }

    public static void prefetchArticle(PageTitle title, boolean force) {
        // Runs on the caller's thread and notifies no observers.
        PageLoader.prefetch(title, force);
    }

    public static void removeArticle(final PageTitle title) {
        Runnable go = new Runnable() {
            public void run() {
                getSavedStore().removeSaved(title);
                instance.setChanged();
                instance.notifyObservers();

            }

        };

        WikiApplication.backgroundExecutor.execute(go);
    }
}
